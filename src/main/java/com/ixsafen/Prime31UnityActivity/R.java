package com.ixsafen.Prime31UnityActivity;

public final class R {

    private R() {
    }

}
