#!/usr/bin/env python3
# Lowers the app's resource type ids by one in an apk compiled by aapt1, so they match R.java.
# aapt1 always makes type 1 'attr', so public.xml pins every id one type higher; this script
# drops the (empty) attr type from resources.arsc and rewrites every 0x7f reference to match.
# Usage: python3 build/pin-ids.py APK   (rewrites APK in place)
import os
import struct
import sys
import zipfile

RES_STRING_POOL, RES_TABLE, RES_XML = 0x0001, 0x0002, 0x0003
RES_XML_START_ELEMENT, RES_XML_RESOURCE_MAP = 0x0102, 0x0180
RES_TABLE_PACKAGE, RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC = 0x0200, 0x0201, 0x0202
REFERENCE_TYPES = (1, 2, 7, 8)  # reference, attribute, dynamic reference, dynamic attribute
UTF8_FLAG = 0x100
NO_ENTRY = 0xFFFFFFFF


def lower_id(res_id):
    """0x7fTTEEEE with TT >= 2 becomes 0x7f(TT-1)EEEE; anything else is kept."""
    if res_id >> 24 == 0x7F and (res_id >> 16) & 0xFF >= 2:
        return res_id - 0x10000
    return res_id


def fix_ref(buf, pos):
    struct.pack_into('<I', buf, pos, lower_id(struct.unpack_from('<I', buf, pos)[0]))


def fix_value(buf, pos):
    """Res_value at pos: size u16, res0 u8, dataType u8, data u32."""
    if buf[pos + 3] in REFERENCE_TYPES:
        fix_ref(buf, pos + 4)


def chunks(buf, start, end):
    """Yields (type, headerSize, size, offset) of the chunks laid end to end in buf[start:end]."""
    while start < end:
        ctype, hsize, size = struct.unpack_from('<HHI', buf, start)
        if size < 8 or start + size > end:
            sys.exit('pin-ids: bad chunk at offset %d' % start)
        yield ctype, hsize, size, start
        start += size


def pool_without_first(pool):
    """The string pool chunk 'pool' minus its first string, in the same encoding."""
    _, hsize, _, count, styles, flags, strings_start, _ = struct.unpack_from('<HHIIIIII', pool, 0)
    if styles:
        sys.exit('pin-ids: type string pool has styles')
    offsets = struct.unpack_from('<%dI' % count, pool, hsize)
    raw = []
    for off in offsets:  # copy each string's bytes (length prefix + data + terminator) as is
        p = strings_start + off
        if flags & UTF8_FLAG:
            q = p
            for _ in range(2):  # character length, then byte length; each 1 or 2 bytes
                n = pool[q]
                q += 1
                if n & 0x80:
                    n = (n & 0x7F) << 8 | pool[q]
                    q += 1
            raw.append(bytes(pool[p:q + n + 1]))
        else:
            n, q = struct.unpack_from('<H', pool, p)[0], p + 2
            if n & 0x8000:
                n, q = (n & 0x7FFF) << 16 | struct.unpack_from('<H', pool, q)[0], q + 2
            raw.append(bytes(pool[p:q + 2 * n + 2]))
    if raw[0] not in (b'\x04\x04attr\0', b'\x04\0a\0t\0t\0r\0\0\0'):
        sys.exit('pin-ids: first type is not attr (already pinned?)')
    raw = raw[1:]
    data, new_offsets = b'', []
    for s in raw:
        new_offsets.append(len(data))
        data += s
    data += b'\0' * (-len(data) % 4)
    new_start = hsize + 4 * len(raw)
    header = bytearray(pool[:hsize])
    struct.pack_into('<IIIII', header, 4, new_start + len(data), len(raw), 0, flags, new_start)
    struct.pack_into('<I', header, 24, 0)  # stylesStart
    return bytes(header) + struct.pack('<%dI' % len(raw), *new_offsets) + data


def fix_type_entries(buf, pos, hsize):
    """Rewrites the references in the entries of the ResTable_type chunk at pos."""
    count, entries_start = struct.unpack_from('<II', buf, pos + 12)
    for i in range(count):
        off = struct.unpack_from('<I', buf, pos + hsize + 4 * i)[0]
        if off == NO_ENTRY:
            continue
        e = pos + entries_start + off
        esize, eflags = struct.unpack_from('<HH', buf, e)
        if eflags & 1:  # complex: parent ref, count, then count x (name ref + Res_value)
            fix_ref(buf, e + 8)
            for j in range(struct.unpack_from('<I', buf, e + 12)[0]):
                m = e + esize + 12 * j
                fix_ref(buf, m)
                fix_value(buf, m + 4)
        else:
            fix_value(buf, e + esize)


def fix_package(pkg):
    """The package chunk 'pkg' (bytes) with type 1 dropped and the other types lowered."""
    hsize = struct.unpack_from('<H', pkg, 2)[0]
    type_strings, last_type, key_strings = struct.unpack_from('<III', pkg, 268)
    out = bytearray(pkg[:hsize])
    for ctype, chsize, size, pos in chunks(pkg, hsize, len(pkg)):
        chunk = bytearray(pkg[pos:pos + size])
        if pos == type_strings:
            new_pool = pool_without_first(chunk)
            key_strings -= len(chunk) - len(new_pool)
            chunk = new_pool
        elif ctype in (RES_TABLE_TYPE_SPEC, RES_TABLE_TYPE):
            if chunk[8] == 1:
                if struct.unpack_from('<I', chunk, 12)[0] != 0:
                    sys.exit('pin-ids: type 1 (attr) has entries; cannot drop it')
                continue
            chunk[8] -= 1
            if ctype == RES_TABLE_TYPE:
                fix_type_entries(chunk, 0, chsize)
        out += chunk
    struct.pack_into('<I', out, 4, len(out))
    struct.pack_into('<III', out, 268, type_strings, last_type - 1, key_strings)
    return bytes(out)


def fix_arsc(data):
    hsize = struct.unpack_from('<H', data, 2)[0]
    out = bytearray(data[:hsize])
    for ctype, _, size, pos in chunks(data, hsize, len(data)):
        chunk = data[pos:pos + size]
        if ctype == RES_TABLE_PACKAGE and struct.unpack_from('<I', chunk, 8)[0] == 0x7F:
            chunk = fix_package(chunk)
        out += chunk
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def fix_xml(data):
    buf = bytearray(data)
    for ctype, hsize, size, pos in chunks(buf, struct.unpack_from('<H', buf, 2)[0], len(buf)):
        if ctype == RES_XML_RESOURCE_MAP:
            for p in range(pos + hsize, pos + size, 4):
                fix_ref(buf, p)
        elif ctype == RES_XML_START_ELEMENT:
            ext = pos + hsize  # ResXMLTree_attrExt: ns, name, attrStart, attrSize, attrCount, ...
            start, asize, count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(count):
                fix_value(buf, ext + start + asize * i + 12)  # after ns, name, rawValue
    return bytes(buf)


def main():
    if len(sys.argv) != 2:
        sys.exit('usage: python3 build/pin-ids.py APK')
    apk, tmp = sys.argv[1], sys.argv[1] + '.tmp'
    entries = []  # everything is rewritten in memory first, so a failure leaves the apk as it was
    with zipfile.ZipFile(apk) as zin:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == 'resources.arsc':
                data = fix_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == struct.pack('<H', RES_XML):
                data = fix_xml(data)
            entries.append((info, data))
    with zipfile.ZipFile(tmp, 'w') as zout:
        for info, data in entries:
            new = zipfile.ZipInfo(info.filename, info.date_time)
            new.compress_type = info.compress_type
            new.external_attr = info.external_attr
            new.create_system = info.create_system
            zout.writestr(new, data)
    os.replace(tmp, apk)


if __name__ == '__main__':
    main()
