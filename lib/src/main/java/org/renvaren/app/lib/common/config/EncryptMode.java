package org.renvaren.app.lib.common.config;

/**
 * How a file is stored in the app's assets: as it is, simply encrypted, or compressed.
 */
public enum EncryptMode {
	NONE,
	SIMPLE,
	COMPRESS
}
