package stubserver;

import com.google.gson.JsonObject;

/**
 * The drug-data API's part of the stub server (under /pd/): the registration pins and the premises registrations,
 * kept in the tables pdPins ({Pin, StateId, Used}), pdStates ({StateId, LocalGovts, Zones}), pdPremiseTypes,
 * pdUniversities and pharmacies.
 */
final class PharmaDataApi {
    private PharmaDataApi() {
    }

    static void register(final StubServer s) {
        // pins?pin=&stateid=: 5 state not covered, 3 no such pin, 4 pin issued for another state, 2 pin used,
        // else the lists the registration needs for that state.
        s.route("GET", "/pd/pins", r -> {
            String pin = r.query.get("pin");
            String stateId = r.query.get("stateid");
            JsonObject state = s.find("pdStates", "StateId", stateId);
            if (state == null) return StubServer.Response.text("5");
            JsonObject row = pin == null ? null : s.find("pdPins", "Pin", pin);
            if (row == null) return StubServer.Response.text("3");
            if (!row.get("StateId").getAsString().equals(stateId)) return StubServer.Response.text("4");
            if (row.get("Used").getAsBoolean()) return StubServer.Response.text("2");
            JsonObject reply = new JsonObject();
            reply.add("LocalGovts", state.get("LocalGovts"));
            reply.add("PremiseType", s.table("pdPremiseTypes"));
            reply.add("Zones", state.get("Zones"));
            reply.add("University", s.table("pdUniversities"));
            return StubServer.Response.json(reply);
        });

        // Pharmacies: the "pin" header must be an unused pin of the posted state ("0" otherwise); a premises licence
        // number already registered gives "22"; else the registration is stored, the pin used up, and "1" returned.
        s.route("POST", "/pd/Pharmacies", r -> {
            JsonObject body = r.json();
            JsonObject pin = r.headers.getFirst("pin") == null ? null : s.find("pdPins", "Pin", r.headers.getFirst("pin"));
            if (pin == null || pin.get("Used").getAsBoolean() || !body.has("StateId")
                    || !pin.get("StateId").getAsString().equals(body.get("StateId").getAsString())) {
                return StubServer.Response.text("0");
            }
            String licence = body.has("PremiseLicenceNumber") ? body.get("PremiseLicenceNumber").getAsString() : null;
            if (licence != null && s.find("pharmacies", "PremiseLicenceNumber", licence) != null) {
                return StubServer.Response.text("22");
            }
            body.addProperty("PharmacyId", s.nextId("pharmacies", "PharmacyId"));
            body.addProperty("Pin", pin.get("Pin").getAsString());
            s.table("pharmacies").add(body);
            pin.addProperty("Used", true);
            return StubServer.Response.text("1");
        });
    }
}
