package dev.isar.isar_plus_flutter_libs;

public final class R {
    private R() {
    }
}
