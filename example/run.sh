#!/usr/bin/env bash
# Runs the example: kamailio (test-peers/start-peers.sh) as registrar, sipp as the echo phone on
# 127.0.0.1:5099 for one call of at most 90 s, then the example under Robolectric.
set -eu
cd "$(dirname "$0")/.."
bash test-peers/start-peers.sh
mkdir -p target
timeout 90 sipp -sn uas -i 127.0.0.1 -p 5099 -mp 6190 -rtp_echo -m 1 -nostdin >target/sipp-example.log 2>&1 &
sipp=$!
trap 'kill $sipp 2>/dev/null || true' EXIT
sleep 0.3
mvn -B -q -Pexample test
