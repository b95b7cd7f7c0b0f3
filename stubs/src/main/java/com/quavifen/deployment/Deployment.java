package com.quavifen.deployment;

import java.util.List;

/**
 * Stand-in for the gateway's deployment of an application: its revisions and their states.
 */
public class Deployment {

    public enum DeploymentState {
        deployed
    }

    public static class Revision {

        private final String revision;
        private final DeploymentState deploymentState;

        public Revision(String revision, DeploymentState deploymentState) {
            this.revision = revision;
            this.deploymentState = deploymentState;
        }

        public String getRevision() {
            return revision;
        }

        public DeploymentState getDeploymentState() {
            return deploymentState;
        }
    }

    private final String name;
    private final List<Revision> revisions;

    public Deployment(String name, List<Revision> revisions) {
        this.name = name;
        this.revisions = revisions;
    }

    public String getName() {
        return name;
    }

    public List<Revision> getRevisions() {
        return revisions;
    }
}
