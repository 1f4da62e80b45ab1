#!/usr/bin/env python3
"""Moves the color type of an aapt-built resource apk to type id 1, where R.java has it.

Debian's aapt (v1) will not put any type but attr at type id 1, yet R.java gives color the ids
0x7f01xxxx. So res/values/public.xml pins color at type 8 (0x7f08xxxx), leaving slot 1 empty,
and this step swaps types 1 and 8: the ids of their chunks (aapt writes an empty spec for the
empty slot 1) and their two names in the type string pool. Nothing in res/ refers to a color by
id, so no value needs rewriting.

Usage: color-type.py APK
"""
import struct
import sys
import zipfile

FROM, TO = 8, 1


def patch(arsc):
    b = bytearray(arsc)
    header_size, = struct.unpack_from('<H', b, 2)
    pos = header_size
    while pos < len(b):
        ctype, hsize, csize = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0200:  # package
            type_strings, = struct.unpack_from('<I', b, pos + 8 + 4 + 256)
            pool = pos + type_strings
            count, = struct.unpack_from('<I', b, pool + 8)
            index = pool + struct.unpack_from('<H', b, pool + 2)[0]
            if count < FROM:
                raise SystemExit('color-type: only %d types' % count)
            to, = struct.unpack_from('<I', b, index + 4 * (TO - 1))
            struct.pack_into('<I', b, index + 4 * (TO - 1), *struct.unpack_from('<I', b, index + 4 * (FROM - 1)))
            struct.pack_into('<I', b, index + 4 * (FROM - 1), to)
            inner = pos + hsize
            while inner < pos + csize:
                t, h, s = struct.unpack_from('<HHI', b, inner)
                if t in (0x0201, 0x0202) and b[inner + 8] in (FROM, TO):
                    b[inner + 8] = TO if b[inner + 8] == FROM else FROM
                inner += s
        pos += csize
    return bytes(b)


def main(apk):
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = patch(data)
            z.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
