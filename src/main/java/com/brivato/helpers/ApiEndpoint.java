/*
 * Maps a name to a server path; ResponseReader.getPath reads the package-private path field.
 */
package com.brivato.helpers;

/**
 * API paths that are built into URLs by hand rather than called through API.
 */
public enum ApiEndpoint {
    GET_MY_PROFILE_IMAGE("/api/profile/image");

    final String path;

    ApiEndpoint(String path) {
        this.path = path;
    }
}
