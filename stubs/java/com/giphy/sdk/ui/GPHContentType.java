// Stand-in for Giphy's UI SDK (com.giphy.sdk.ui): the content types this app asks for.
package com.giphy.sdk.ui;

public enum GPHContentType {
    gif, recents
}
