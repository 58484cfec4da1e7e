package com.lormefen.swiftnav;

/**
 * Shared marker interface of the app's classes. It declares no members: its implementors
 * extend Activity, AsyncUpdater and others, and a field here with the same name as one they
 * inherit (RESULT_OK, MSG_PARSE_SUCCEEDED, ...) would make their references ambiguous.
 */
public interface Constants {
}
