/*
 * Passes item and user reports to the NSFWContentManager given to init(), returning its Runnable;
 * before init(), or when init() was given null, each report method returns null.
 */
package com.zalnomex.core.contentmanagement;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

public class NSFWContentManagerAsyncWrapper implements NSFWContentManager {

    private NSFWContentManager nsfwContentManager;

    public void init(NSFWContentManager nsfwContentManager){
        this.nsfwContentManager = nsfwContentManager;
    }

    @Override
    public Runnable reportItem(Zalnomex zalnomex) {
        // A null check is all that guards calls made before init(), so callers must handle a null
        // Runnable.
        if(nsfwContentManager != null){
            return nsfwContentManager.reportItem(zalnomex);
        }
        return null;
    }

    @Override
    public Runnable reportUser(Zalnomex zalnomex, long ownerId) {
        if(nsfwContentManager != null){
            return nsfwContentManager.reportUser(zalnomex, ownerId);
        }
        return null;
    }
}
