// Stand-in for the outside sign-in and sharing service's error type (see UMSnsService); the
// stand-in never raises it.
package com.umeng.api.exp;

public class UMSNSException extends Exception {
}
