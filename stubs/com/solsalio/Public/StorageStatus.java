// Stand-in for part of an outside library's storage checker (see SdcardLoader).
package com.solsalio.Public;

public enum StorageStatus {
	Mounted, SdcardError
}
