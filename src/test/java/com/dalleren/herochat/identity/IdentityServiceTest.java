/*
 * Checks IdentityService in PROFILE scope with a resolver that finds nothing. Two profiles
 * registered under one account both resolve to it. Unregistering one profile ends only that
 * profile's lookup, and the account id still resolves to itself.
 */
package com.dalleren.herochat.identity;

import static org.junit.jupiter.api.Assertions.*;

import com.caltevik.herochat.network.NetworkIdentityScope;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class IdentityServiceTest {

    @Test
    void profileLookupEndsAtUnloadWhileTheAccountStillResolves() {
        IdentityService identities = new IdentityService(NetworkIdentityScope.PROFILE, player -> Optional.empty(), true);
        UUID account = UUID.randomUUID(), korra = UUID.randomUUID(), asami = UUID.randomUUID();
        identities.register(account, korra);
        identities.register(account, asami);
        assertEquals(Optional.of(account), identities.accountUuidFor(korra));
        identities.unregisterProfile(korra);
        assertEquals(Optional.empty(), identities.accountUuidFor(korra));
        assertEquals(Optional.of(account), identities.accountUuidFor(asami));
        assertEquals(Optional.of(account), identities.accountUuidFor(account));
    }
}
