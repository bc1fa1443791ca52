#!/usr/bin/env bash
# The start: the stand-in server and the app under Robolectric, printing each screen it opens.
# Pictures (target/screens) where Robolectric's native graphics exists (x86_64). Flags: -Dseconds=N -Dport=N
cd "$(dirname "$0")/.."
start=Start
[ "$(uname -m)" = x86_64 ] && start=StartWithPictures
exec mvn -B -q test -Dtest="$start" -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
