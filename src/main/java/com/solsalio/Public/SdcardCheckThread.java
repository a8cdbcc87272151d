/*
 * Refreshes an SdcardLoader's storage state on a separate thread, skipping the refresh when the
 * loader is in SdcardError unless it allows retries, and then clears the shared loading flag.
 */
package com.solsalio.Public;

class SdcardCheckThread extends Thread{
    
    final SdcardLoader loader;
    SdcardCheckThread(SdcardLoader loader) {
        this.loader = loader;
    }
    
    @Override
    public void run(){
        if (loader.storageStatus == StorageStatus.SdcardError) {
            if (loader.retryOnError) {
                SdcardLoader.refreshState(loader, false);
            }
        } else {
            SdcardLoader.refreshState(loader, true);
        }
        SdcardLoader.loading=false;
    }
}
