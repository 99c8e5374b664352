// Stand-in for Flutter's Android embedding (no registry serves it): an engine that runs no Dart
// code and holds only the executor whose messenger plays the Dart side.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
