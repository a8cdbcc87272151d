// Stand-in for an outside animation library's easing modes, as EasingInterpolator uses them.
package com.solsalio.easing;

public enum EaseMode {
	IN, OUT, INOUT
}
