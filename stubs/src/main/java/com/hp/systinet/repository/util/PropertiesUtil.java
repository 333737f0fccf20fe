// Stand-in for the repository server's PropertiesUtil: creates new artifact UUIDs.
package com.hp.systinet.repository.util;

import java.util.UUID;

import com.hp.systinet.repository.sdm.properties.Uuid;

public class PropertiesUtil {

    public static Uuid newUuid() {
        return new Uuid(UUID.randomUUID().toString());
    }
}
