// Stand-in for an outside user-feedback service: how new replies would be announced.
package com.feedback;

public enum NotificationType {
	AlertDialog
}
