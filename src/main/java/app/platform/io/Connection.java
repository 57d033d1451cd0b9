package app.platform.io;

import compat.platform.io.Endpoint;

/**
 * The connection a sensor controller is (what Texture.openConnection returns for a sensor).
 */
public interface Connection extends Endpoint {
}
