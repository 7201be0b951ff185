#!/usr/bin/env bash
# Starts the app in its host (Robolectric) through StartApp: prints the text of the first screen
# and, on x86_64, saves target/start-screen.png (native graphics has no Arm library here).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec mvn -B test -Dtest=StartApp -Dplain.skip=true -Dsurefire.failIfNoSpecifiedTests=false \
    -Drobolectric.graphicsMode="$mode" "$@"
