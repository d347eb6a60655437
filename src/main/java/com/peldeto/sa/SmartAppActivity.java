package com.peldeto.sa;

/**
 * Deprecated marker interface for SmartApp activities
 */
@Deprecated
public interface SmartAppActivity {

	
}
