/*
 * Contract for any source that supplies a list of sections.
 */
package com.flurry.sdk;

import java.util.List;

public interface SectionProvider {
    List<? extends Section> getSections();
}
