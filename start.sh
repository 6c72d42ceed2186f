#!/usr/bin/env bash
# Starts the API stand-in (stubs/server) on a loopback port, then the app under Robolectric
# against it, and prints what its screens show.
set -euo pipefail
cd "$(dirname "$0")"
port="${PORT:-8765}"
python3 stubs/server/api_server.py "$port" &
server=$!
trap 'kill $server' EXIT
until python3 -c "import socket; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dapi.url="http://127.0.0.1:$port/" "$@"
