#!/bin/bash
# Starts the hosts the app talks to, on this machine: Debian's mosquitto as the MQTT broker
# (127.0.0.1:1883), Debian's icecast2 as the stream host (127.0.0.1:8000, run as its own user) and
# the app-server stand-in in stubs/server (127.0.0.1:8080). Each one already running is left as it is.
set -e
cd "$(dirname "$0")/.."
mkdir -p target /tmp/icecast-applifier
pgrep -x mosquitto >/dev/null || mosquitto -d
chown icecast2 /tmp/icecast-applifier
pgrep -x icecast2 >/dev/null || icecast2 -b -c stubs/icecast.xml >/dev/null
if ! pgrep -f appserver/AppServer.java >/dev/null; then
    mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
        -Dmdep.includeArtifactIds=gson -Dmdep.outputFile=target/gson.classpath
    nohup java -cp "$(cat target/gson.classpath)" stubs/server/appserver/AppServer.java 8080 \
        >target/appserver.log 2>&1 &
fi
for port in 1883 8000 8080; do
    for try in $(seq 100); do
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
        sleep 0.2
    done
    echo "nothing listens on 127.0.0.1:$port" >&2
    exit 1
done
