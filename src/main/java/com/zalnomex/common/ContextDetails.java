package com.zalnomex.common;

/**
 * Where a player or frame sequence is shown; the players and sources pass it along as a type.
 */
public class ContextDetails {
}
