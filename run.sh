#!/usr/bin/env bash
# Runs a class of the client from target/classes and the dependencies that `mvn -B package` copied
# into target/lib, with the JVM options it needs:
#   ./run.sh start    starts the web console and the engine (ClientStarter)
#   ./run.sh stop     asks for a user name and password and stops a running client (ClientStopper)
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-}" in
    start) main=com.dalrabex.interaction.ClientStarter ;;
    stop) main=com.dalrabex.interaction.ClientStopper ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
shift
mkdir -p runtime/record runtime/backup runtime/db runtime/importing runtime/exporting runtime/patches
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
    -DLoggerCleaner=cleaner -DLoggerEngine=com.dalrabex.engine -DLoggerInteraction=com.dalrabex.interaction \
    -DLoggerAuditing=auditing -DLoggerContext=context -DLoggerStore=store -DLoggerRoot=ROOT \
    "$@" -cp "target/classes:target/lib/*" "$main"
