package com.galvera.Galvera.config;

/**
 * The environment whose URL table EnvironmentConfig reads: production unless the host app sets
 * another.
 */
public final class Environment {

	public enum Type {
		PRODUCTION, DEV
	}

	private static Type type = Type.PRODUCTION;

	public static void setType(Type environmentType) {
		type = environmentType;
	}

	public static boolean isDev() {
		return type == Type.DEV;
	}
}
