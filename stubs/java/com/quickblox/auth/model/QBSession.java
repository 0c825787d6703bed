// Stand-in for the QuickBlox SDK's QBSession: the REST session that QBAuth.createSession opens.
package com.quickblox.auth.model;

public class QBSession {
}
