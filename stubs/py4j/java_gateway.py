# Stand-in for py4j's Python package, which no registry reachable here serves. JavaGateway's
# entry_point turns method calls into calls over py4j's wire protocol to the program's
# GatewayServer; only calls without arguments, which the program's entry point offers, are sent.
import socket

DEFAULT_ADDRESS = "127.0.0.1"
DEFAULT_PORT = 25333
ENTRY_POINT_OBJECT_ID = "t"


class Py4JError(Exception):
    """An error answer from the Java side, or an answer this stand-in cannot read."""


def _unescape(text):
    # The Java side escapes backslash, carriage return and newline with a backslash.
    out = []
    chars = iter(text)
    for c in chars:
        if c == "\\":
            c = next(chars, "")
            c = {"n": "\n", "r": "\r"}.get(c, c)
        out.append(c)
    return "".join(out)


def _decode(answer):
    """'!yi3' gives 3, '!yd1.5' 1.5, '!ysa\\nb' 'a\nb', '!ybtrue' True, '!yn' and '!yv' None."""
    if answer.startswith("!x"):
        raise Py4JError("Java error: " + _unescape(answer[2:]))
    if not answer.startswith("!y"):
        raise Py4JError("Unexpected answer from Java: " + answer)
    kind, value = answer[2:3], answer[3:]
    if kind in ("i", "L"):
        return int(value)
    if kind == "d":
        return float(value)
    if kind == "s":
        return _unescape(value)
    if kind == "b":
        return value == "true"
    if kind in ("n", "v"):
        return None
    raise Py4JError("Unsupported answer from Java: " + answer)


class JavaMember:
    def __init__(self, gateway, target_id, name):
        self._gateway = gateway
        self._target_id = target_id
        self._name = name

    def __call__(self):
        return self._gateway._send("c\n" + self._target_id + "\n" + self._name + "\ne\n")


class JavaObject:
    def __init__(self, gateway, target_id):
        self._gateway = gateway
        self._target_id = target_id

    def __getattr__(self, name):
        return JavaMember(self._gateway, self._target_id, name)


class JavaGateway:
    def __init__(self, address=DEFAULT_ADDRESS, port=DEFAULT_PORT):
        self._socket = socket.create_connection((address, port))
        self._stream = self._socket.makefile("rw", encoding="utf-8", newline="\n")
        self.entry_point = JavaObject(self, ENTRY_POINT_OBJECT_ID)

    def _send(self, command):
        self._stream.write(command)
        self._stream.flush()
        answer = self._stream.readline()
        if not answer:
            raise Py4JError("The Java side closed the connection")
        return _decode(answer.rstrip("\n"))
