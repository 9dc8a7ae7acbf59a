// Stand-in for the Baidu offline TTS SDK, which no registry serves: there is no authorisation server, so it always refuses.
package com.baidu.tts.auth;

public class AuthInfo {

    public boolean isSuccess() {
        return false;
    }
}
