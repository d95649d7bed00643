package com.mivorio.dangdutngomongapikapik.ilyasmusik;

/**
 * How the player screen plays its tracks. The app streams every track through AudioService.
 */
public enum PlayerType {
    /**
     * This is the only constant, so a switch over PlayerType has a single case.
     */
    STREAM
}
