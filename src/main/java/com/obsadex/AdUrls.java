package com.obsadex;

/**
 * The ad server endpoints: cleverUrl answers GET ?p=... with the packages of a "clever" list,
 * keywordUrl takes the keyword reports posted as p=....
 */
public class AdUrls {
    public static String cleverUrl = "https://clever.example/clever";
    public static String keywordUrl = "https://clever.example/keyword";
}
