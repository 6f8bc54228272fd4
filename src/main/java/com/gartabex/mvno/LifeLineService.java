package com.gartabex.mvno;

/**
 * LifeLine forms and their status (implemented by LifeLineServiceImpl).
 */
public interface LifeLineService {
}
