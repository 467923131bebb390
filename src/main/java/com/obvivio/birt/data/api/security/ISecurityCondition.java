package com.obvivio.birt.data.api.security;

/**
 * 
 * Interface responsible for declare the security conditions supported by the security model.
 * Any class which implements this interface must be one of the defined security models.
 * 
 */

public interface ISecurityCondition
{
}
