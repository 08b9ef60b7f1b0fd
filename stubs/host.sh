#!/bin/bash
# STAND-IN host for the imaging unit, for machines without its hardware (needs root).
# Usage: stubs/host.sh CMD...   Runs CMD with: 5 image-backed disks for libPorts (PORTS_DISKS),
# /dev/sd<v..z> linked to the images, a fake /sys/class (SCSI, GPIO, DMI) on a private tmpfs,
# and a socat pty pair at /dev/ttyUSB0 <-> $STANDIN_DIR/serial-end (SERIAL_DEVICE_END).

if [ "$(id -u)" != 0 ]; then
    echo "host.sh: must run as root" >&2
    exit 1
fi
if [ $# -eq 0 ]; then
    echo "usage: $0 CMD..." >&2
    exit 2
fi

# Re-run inside a private mount namespace so the tmpfs over /sys/class is seen by no one else.
if [ -z "$STANDIN_HOST_NS" ]; then
    export STANDIN_HOST_NS=1
    exec unshare -m --propagation private /bin/bash "$0" "$@"
fi

LETTERS=(v w x y z)
BASES=(0x1f0 0x170 0x1e8 0x168 0x1a0)
ALTS=(0x3f6 0x376 0x3ee 0x36e 0x3a6)
LBA48=(1 0 1 1 1)
UNREADABLE=(100 "" "" "" "")

for l in "${LETTERS[@]}"; do
    if [ -e "/dev/sd$l" ] || [ -L "/dev/sd$l" ]; then
        echo "host.sh: /dev/sd$l already exists; refusing to start" >&2
        exit 1
    fi
done
if [ -e /dev/ttyUSB0 ] || [ -L /dev/ttyUSB0 ]; then
    echo "host.sh: /dev/ttyUSB0 already exists; refusing to start" >&2
    exit 1
fi

STANDIN_DIR=$(mktemp -d) || exit 1
export STANDIN_DIR
SOCAT_PID=
CMD_PID=
LINKS=()

cleanup() {
    [ -n "$CMD_PID" ] && kill "$CMD_PID" 2>/dev/null
    if [ -n "$SOCAT_PID" ]; then
        kill "$SOCAT_PID" 2>/dev/null
        wait "$SOCAT_PID" 2>/dev/null
    fi
    for link in "${LINKS[@]}"; do
        rm -f "$link"
    done
    [ -L /dev/ttyUSB0 ] && rm -f /dev/ttyUSB0
    umount /sys/class 2>/dev/null
    rm -rf "$STANDIN_DIR"
}
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

fail() {
    echo "host.sh: $*" >&2
    exit 1
}

# Disk images and the libPorts settings.
PORTS_DISKS=
for n in 0 1 2 3 4; do
    img="$STANDIN_DIR/disk$n.img"
    dd if=/dev/urandom of="$img" bs=512 count=4096 status=none || fail "cannot create $img"
    entry="${BASES[$n]}|${ALTS[$n]}|${LBA48[$n]}|$img|STAND-IN DISK $n|SI000000000$n|FW1.$n|${UNREADABLE[$n]}"
    PORTS_DISKS="${PORTS_DISKS:+$PORTS_DISKS;}$entry"
done
export PORTS_DISKS

# Fake /sys/class.
mount -t tmpfs standin-sysclass /sys/class || fail "cannot mount tmpfs over /sys/class"
for n in 0 1 2 3 4; do
    mkdir -p "/sys/class/scsi_device/$n:0:0:0/device/block/sd${LETTERS[$n]}" \
        "/sys/class/scsi_host/host$n" || fail "cannot lay out /sys/class"
    : > "/sys/class/scsi_host/host$n/scan"
done
mkdir -p /sys/class/gpio/gpio20 /sys/class/gpio/gpio21 /sys/class/gpio/gpio22 /sys/class/dmi/id
echo 1 > /sys/class/gpio/gpio20/value   # source power
echo 1 > /sys/class/gpio/gpio21/value   # target power
echo 0 > /sys/class/gpio/gpio22/value   # source write protect
echo "Imaging Unit" > /sys/class/dmi/id/product_name

# /dev/sd<letter> -> disk image.
for n in 0 1 2 3 4; do
    ln -s "$STANDIN_DIR/disk$n.img" "/dev/sd${LETTERS[$n]}" || fail "cannot link /dev/sd${LETTERS[$n]}"
    LINKS+=("/dev/sd${LETTERS[$n]}")
done

# Serial link: /dev/ttyUSB0 <-> $STANDIN_DIR/serial-end.
command -v socat >/dev/null || fail "socat is not installed"
socat pty,raw,echo=0,link=/dev/ttyUSB0 "pty,raw,echo=0,link=$STANDIN_DIR/serial-end" &
SOCAT_PID=$!
for _ in $(seq 100); do
    [ -e /dev/ttyUSB0 ] && [ -e "$STANDIN_DIR/serial-end" ] && break
    kill -0 "$SOCAT_PID" 2>/dev/null || break
    sleep 0.05
done
[ -e /dev/ttyUSB0 ] && [ -e "$STANDIN_DIR/serial-end" ] || fail "socat did not create the serial links"
export SERIAL_DEVICE_END="$STANDIN_DIR/serial-end"

# In the background (stdin kept) so that a TERM or INT to this script is acted on at once.
"$@" <&0 &
CMD_PID=$!
wait "$CMD_PID"
status=$?
CMD_PID=
exit $status
