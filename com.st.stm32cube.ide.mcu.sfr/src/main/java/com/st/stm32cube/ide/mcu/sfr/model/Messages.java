/*
 * Eclipse NLS fills each public static String from the bundle entry with the same key when the
 * class loads; the private constructor blocks instantiation.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

import org.eclipse.osgi.util.NLS;

/**
 * Messages used in model plugin of sfrview
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.sfr.model.messages"; //$NON-NLS-1$

	public static String SfrViewUtil_ErrorHeader_changeRegisterValue;
	public static String SfrViewUtil_ErrorHeader_ChangeBitfieldValue;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
