#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (sign-in, dynalite, kinesalite), runs the given command, then stops them.
# Usage: bash stubs/run.sh mvn -B test
set -u
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null) || exit 1
log=$(mktemp)
node "$here/start.js" >"$log" 2>&1 &
stubs=$!
trap 'kill $stubs 2>/dev/null; rm -f "$log"' EXIT
for i in $(seq 150); do
  grep -q '^ready' "$log" && break
  kill -0 $stubs 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.2
done
grep -q '^ready' "$log" || { cat "$log"; echo "stand-ins did not start"; exit 1; }
"$@"
