package com.galtenex.am;

/**
 * Marker interface for a use case: a service or application that carries out one area of the
 * product's work, such as authentication, authorization or token management.
 */
public interface IUseCase {
}
