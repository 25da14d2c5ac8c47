-- Stands in for the We2 chat (XMPP) server: Debian's prosody for the domain "localhost" on 127.0.0.1:5222, plain auth, TLS offered
-- with a certificate for "localhost" that the build makes in the data folder (the app requires TLS, the tests' own clients go without).
-- Run: WE2_PROSODY_DATA=<folder holding only localhost.key and localhost.crt> prosody -F --config stubs/prosody/prosody.cfg.lua
-- Accounts are made by in-band registration (the backend's ChatAccounts); Smack 3.2.1 logs in with PLAIN.
local data = os.getenv("WE2_PROSODY_DATA") or "/tmp/we2-prosody"

run_as_root = true
pidfile = data .. "/prosody.pid"
data_path = data
certificates = data
ssl = { key = data .. "/localhost.key", certificate = data .. "/localhost.crt" }
log = { { levels = { min = "warn" }, to = "console" } }

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "register"; "ping"; "offline";
	"privacy_lists"; -- prosody-modules: XEP-0016 privacy lists (We2Chat.blockUser)
}
modules_disabled = { "s2s" }

allow_registration = true -- registrations from loopback are not throttled
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }

VirtualHost "localhost"
