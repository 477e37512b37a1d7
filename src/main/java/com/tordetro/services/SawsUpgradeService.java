package com.tordetro.services;

import org.springframework.stereotype.Service;

/**
 * Injected into the job poller; it has no behaviour of its own yet.
 */
@Service
public class SawsUpgradeService {
}
