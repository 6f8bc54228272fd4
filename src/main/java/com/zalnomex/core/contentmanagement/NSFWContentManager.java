package com.zalnomex.core.contentmanagement;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

/**
 * Reports of unsuitable content; each Runnable sends its report when run.
 */
public interface NSFWContentManager {
    Runnable reportItem(Zalnomex zalnomex);

    Runnable reportUser(Zalnomex zalnomex, long ownerId);
}
