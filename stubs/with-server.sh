#!/usr/bin/env bash
# Starts the stand-in server of stubs/ (StubServer.java) on localhost:8765, runs the command given
# to this script, then stops the server.
set -u
cd "$(dirname "$0")/.."
java stubs/StubServer.java 8765 stubs/places.tsv &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
    (echo > /dev/tcp/127.0.0.1/8765) 2>/dev/null && break
    sleep 0.2
done
"$@"
