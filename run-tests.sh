#!/usr/bin/env bash
# Builds the library and runs its tests against etcd on 127.0.0.1:2379, starting a throw-away etcd
# when none answers there (and stopping it afterwards).
set -eu
cd "$(dirname "$0")"
export ETCDCTL_API=3
if ! etcdctl --endpoints=http://127.0.0.1:2379 endpoint health >/dev/null 2>&1; then
  data=$(mktemp -d)
  ETCD_UNSUPPORTED_ARCH=$(dpkg --print-architecture) etcd --data-dir "$data" \
    --listen-client-urls http://127.0.0.1:2379 --advertise-client-urls http://127.0.0.1:2379 \
    --listen-peer-urls http://127.0.0.1:2380 >"$data.log" 2>&1 &
  etcd_pid=$!
  trap 'kill $etcd_pid; wait $etcd_pid || true; rm -rf "$data" "$data.log"' EXIT
  for _ in $(seq 50); do
    etcdctl --endpoints=http://127.0.0.1:2379 endpoint health >/dev/null 2>&1 && break
    sleep 0.2
  done
fi
mvn -B test
