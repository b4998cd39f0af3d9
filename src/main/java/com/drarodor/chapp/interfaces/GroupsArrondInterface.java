package com.drarodor.chapp.interfaces;

/**
 * Declares no methods, so implementing it adds no behavior of its own.
 */
public interface GroupsArrondInterface {
}
