/*
 * Ad lifecycle states. isLoaded is true for LOADED, IMPRESSION and CLICK, so an ad still counts as
 * loaded after being shown or clicked. It is false for INITIAL and LOADING.
 */
package com.belbelix.sdk.base;

public enum AdState {
    INITIAL {
        @Override
        public boolean isLoaded() {
            return false;
        }
    },
    LOADING {
        @Override
        public boolean isLoaded() {
            return false;
        }
    },
    LOADED {
        @Override
        public boolean isLoaded() {
            return true;
        }
    },
    IMPRESSION {
        @Override
        public boolean isLoaded() {
            return true;
        }
    },
    CLICK {
        @Override
        public boolean isLoaded() {
            return true;
        }
    };

    public abstract boolean isLoaded();
}
