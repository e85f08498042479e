/*
 * Opens the HTTP POST connection on its own thread and stores the connection and its request
 * stream in ServerConnection's shared fields. On failure it closes whatever was opened and sets
 * both fields to null, which exchange reads as a failed connect. Either way it then sets the
 * response flag and wakes the thread waiting in exchange on the connect lock.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ConnectThread extends Thread
{
	public final void run()
	{
		try
		{
			ServerConnection.setConnection((HttpConnection)Connector.open("http://server.example/GameServer"));
			ServerConnection.getConnection().setRequestMethod("POST");
			ServerConnection.getConnection().setRequestProperty("Connection", "close");
			ServerConnection.getConnection().setRequestProperty("Accept", "application/octet-stream");
			ServerConnection.setOutputStream(ServerConnection.getConnection().openOutputStream());
		}
		catch (Exception e)
		{
			new StringBuffer().append("Connector opening error: ").append(e.getMessage()).toString();
			try
			{
				ServerConnection.getConnection().close();
			}
			catch (Exception e2)
			{
			}
			ServerConnection.setConnection(null);
			ServerConnection.setOutputStream(null);
		}
		ServerConnection.markResponseReceived(true);
		synchronized(ServerConnection.getConnectLock())
		{
			ServerConnection.getConnectLock().notifyAll();
		}
	}
}
