#!/usr/bin/env bash
# Builds the MIDlet if needed, starts the stand-in ProxyServer (stubs/ProxyServer.java) on
# 127.0.0.1:${PORT:-8183} and opens MicroEmulator's window with GameLit, its HTTP going through
# the stand-in by the JVM's proxy setting. Under xvfb-run -a where there is no display.
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-8183}
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" ProxyServer "$PORT" &
PROXY=$!
trap 'kill $PROXY' EXIT
RUN=()
[ -n "${DISPLAY:-}" ] || RUN=(xvfb-run -a)
"${RUN[@]}" java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main GameLit
