// Stand-in for part of an outside library's storage checker: the members SdcardCheckThread uses;
// refreshState reads whether external storage is mounted.
package com.solsalio.Public;

import android.os.Environment;

public class SdcardLoader {
	static boolean loading;
	StorageStatus storageStatus = StorageStatus.SdcardError;
	boolean retryOnError;

	static void refreshState(SdcardLoader loader, boolean force) {
		loader.storageStatus = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? StorageStatus.Mounted : StorageStatus.SdcardError;
	}
}
