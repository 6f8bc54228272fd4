package com.gartabex.multimedia;

/**
 * Emojitones and their audio (implemented by EmojitoneServiceImpl).
 */
public interface EmojitoneService {
}
