/*
 * Declares Main, adding nothing to the MMFRuntime class it extends.
 */
package com.dortario.cev;

import Runtime.MMFRuntime;

public class Main extends MMFRuntime {}
