package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one agent per class name. Writers replace the whole map under the monitor. Readers use
 * whichever map is current, without locking.
 */
class PeerAgentList {
    private static final Logger log = Logger.getLogger(Peer.class.getName());
    private Map<String, IPeerAgent> agentMap = new HashMap<String, IPeerAgent>();
    private final Object[] monitor = new Object[0];

    void addAgent(IPeerAgent agent) throws AgentExistsException {
        // lock against writes to agents
        synchronized (monitor) {
            // copy the map so we don't have concurrency problems
            Map<String, IPeerAgent> tmpCopy = new HashMap<String, IPeerAgent>(agentMap);
            String agentKey = agent.getClass().getName();
            // A second agent of the same class is rejected, even if it is a different instance.
            if (tmpCopy.containsKey(agentKey)) {
                throw new AgentExistsException(agentKey + " already registered.  Remove before adding again.");
            }
            tmpCopy.put(agentKey, agent);
            agentMap = tmpCopy;
        }
    }

    IPeerAgent removeAgent(IPeerAgent agent) {
        // lock against writes to agents
        synchronized (monitor) {
            // copy the map so we don't have concurrency problems
            Map<String, IPeerAgent> tmpCopy = new HashMap<String, IPeerAgent>(agentMap);
            // do the work, but remember the removed one
            IPeerAgent removedAgent = tmpCopy.remove(agent.getClass().getName());
            // set the map to the tmpCopy that we updated
            agentMap = tmpCopy;
            // return the removed one
            return removedAgent;
        }
    }

    private Collection<IPeerAgent> getAllAgents() {
        // the map is replaced on every write, so its values are safe to iterate
        return agentMap.values();
    }

    void startUpAgents(Session session) {
        // local construct so we don't get locked up while processing references
        Collection<IPeerAgent> agents = getAllAgents();
        // One agent's start-up failure is logged and does not stop the rest. The order follows the
        // HashMap and is unspecified.
        for (IPeerAgent agent : agents) {
            try {
                agent.startUp(session);
            }
            catch (AgentStartUpException e) {
                log.log(Level.WARNING, agent.getClass().getName() + " failed to start", e);
            }
        }
    }

    void tearDownAgents(Session session) {
        // local construct so we don't get locked up while processing references
        Collection<IPeerAgent> agents = getAllAgents();
        // Tear-down failures are handled the same way. Agents added or removed meanwhile do not
        // affect this pass.
        for (IPeerAgent agent : agents) {
            try {
                agent.tearDown(session);
            }
            catch (AgentTearDownException e) {
                log.log(Level.WARNING, agent.getClass().getName() + " failed to tear down", e);
            }
        }
    }
}
