package com.tormelor.omniboard.lck1203.penconnect;

import java.util.UUID;

/**
 * Values the app sends to or matches against a NeoLab pen. They are this project's own choice,
 * and the pen side (the stand-in SDK's pen, or a device layer) must use the same ones.
 */
public class NeoLabConst {
    /** App type sent with a version-5 connect. */
    public static final short APP_TYPE_FOR_PEN = 0x0001;
    /** Protocol version the app asks for with a version-5 connect. */
    public static final String REQ_PROTOCOL_VER = "2.0";

    /**
     * Service UUIDs a pen advertises; compared as lowercase strings with ParcelUuid.toString().
     * A pen advertising neither is treated as version 2.
     */
    public static final UUID ServiceUuidV2 = UUID.fromString("2713fe27-ff8b-409a-9dbb-7b88906874bc");
    public static final UUID ServiceUuidV5 = UUID.fromString("928f5e6f-e186-4cc9-b4bc-886b2daa939b");
}
