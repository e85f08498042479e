/**
 * Runs one server request on a background thread and holds the response lock throughout, so two
 * requests never overlap. Modes 0 and 2 log in first and, on success, send the upload, which needs
 * the key returned by the login. Other modes send a query. On result 0 it shows the results and
 * saves changed credentials. Otherwise, unless the request was cancelled, it shows the error.
 */
final class RequestThread extends Thread
{
	public final void run()
	{
		synchronized (ServerConnection.getResponseLock())
		{
			RaceMenus.setServerStatusText("_csc");
			RaceMenus.showServerStatus();
			int result = 0;
			if ((ServerConnection.getMode() == 0) || (ServerConnection.getMode() == 2))
			{
				if ((result = ServerConnection.getLoginResult()) == 0)
				{
					// the upload cannot be encrypted without the server key
					if (ServerConnection.getEncryptionKey() == null)
					{
						result = 9;
					}
					else
					{
						ServerConnection.sendUpload();
						result = ServerConnection.exchange();
						new StringBuffer().append("POST rescode: ").append(result).toString();
					}
				}
			}
			else
			{
				ServerConnection.sendQuery();
				result = ServerConnection.exchange();
				new StringBuffer().append("GET rescode: ").append(result).toString();
			}
			SceneStack.removeById(16);
			if (result == 0)
			{
				if (ServerConnection.getResultsTable() != null)
					ServerConnection.applyResults();
				if (ServerConnection.credentialsChanged)
					ServerConnection.credentialsChanged = !SaveManager.saveAccount(true);
			}
			else if (!ServerConnection.isCancelled())
				ServerConnection.handleError(result);
		}
	}
}
