package org.obnevia.pip;

public final class R {
    private R() {}
}
