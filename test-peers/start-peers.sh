#!/usr/bin/env bash
# Starts the test peers on 127.0.0.1 when they are not running: kamailio as registrar (UDP and
# TCP 5060, TLS 5061, ws 8080, wss 4443) with test-peers/kamailio/kamailio.cfg,
# presence included (kamailio-presence-modules). Idempotent; the peers are left running.
set -eu
cd "$(dirname "$0")"
# a routable (not private, not loopback) address of this machine on lo, from TEST-NET-3, that the
# NAT check's stub sees a request come from and answers with
ip -4 addr show dev lo | grep -q ' 203.0.113.7/' || ip addr add 203.0.113.7/32 dev lo
pid=/tmp/jvoip-kamailio.pid
if [ -s $pid ] && kill -0 "$(cat $pid)" 2>/dev/null; then exit 0; fi
command -v kamailio >/dev/null || { echo "kamailio is not installed (apt-get install kamailio)" >&2; exit 1; }
# the presence modules' db_text tables, empty at each start
db=/tmp/jvoip-kamailio-db
rm -rf $db && mkdir -p $db
cp /usr/share/kamailio/dbtext/kamailio/{version,presentity,active_watchers,watchers,xcap,pua} $db/
# the TLS listeners' self-signed certificate, made once
tls=/tmp/jvoip-tls
[ -s $tls/cert.pem ] || { mkdir -p $tls && openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
  -keyout $tls/key.pem -out $tls/cert.pem 2>/dev/null; }
kamailio -f "$PWD/kamailio/kamailio.cfg" -P $pid -m 64 -M 8 -w /tmp >/dev/null
for i in $(seq 50); do
  [ -s $pid ] && exit 0
  sleep 0.1
done
echo "kamailio did not start" >&2
exit 1
