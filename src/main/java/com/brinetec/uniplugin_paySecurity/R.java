package com.brinetec.uniplugin_paySecurity;

public final class R {
    private R() {}
}
