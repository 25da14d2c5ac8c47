-- Stands in for the We2 chat (XMPP) server: Debian's prosody for the domain "localhost" on 127.0.0.1:5222, plain auth, no TLS.
-- Run: WE2_PROSODY_DATA=<empty folder> prosody -F --config stubs/prosody/prosody.cfg.lua
-- Accounts are made by in-band registration (the backend's ChatAccounts); Smack 3.2.1 logs in with PLAIN.
local data = os.getenv("WE2_PROSODY_DATA") or "/tmp/we2-prosody"

run_as_root = true
pidfile = data .. "/prosody.pid"
data_path = data
certificates = data -- an existing (empty) folder: without TLS no certificate is needed
log = { { levels = { min = "warn" }, to = "console" } }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "register"; "ping"; "offline";
	"privacy_lists"; -- prosody-modules: XEP-0016 privacy lists (We2Chat.blockUser)
}
modules_disabled = { "tls"; "s2s" }

allow_registration = true -- registrations from loopback are not throttled
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }

VirtualHost "localhost"
