-- Stands in for the We2 XMPP chat server: Debian's prosody for the "localhost" domain, plain auth, no TLS.
-- Run: WE2_PROSODY_DATA=<empty dir> prosody -F --config stubs/prosody/prosody.cfg.lua
local data = os.getenv("WE2_PROSODY_DATA") or "/tmp/we2-prosody"

run_as_root = true
pidfile = data .. "/prosody.pid"
data_path = data
certificates = data   -- an empty folder: no certificates are needed without TLS
log = { { levels = { min = "warn" }, to = "console" } }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "register"; "ping"; "offline";
	"privacy_lists"; -- prosody-modules, XEP-0016 (We2Chat.blockUser)
}
modules_disabled = { "tls"; "s2s"; "dialback" }

allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }

VirtualHost "localhost"
