/*
 * Wraps each endpoint of the remote game site in a static method that builds the request and
 * returns the raw WebResponse, plus helpers that turn a response or exception into a warning or
 * info message for the user. Every request URL is BASE_URL plus an endpoint path. Most calls pass
 * the URL-encoded user and pwd pair as the second argument to Agent.getHttps or Agent.postHttps,
 * and a JSON body as the third; that body is built by JSONUtilities.objectToString from a small
 * map. The class keeps no mutable state; besides its two constants it reads only the stored
 * password from Identity, and only for masking. A response can be handed to messageOnCompletion,
 * which routes it to showSuccess or showError.
 */
package remote;

import aiai.core.identity.Identity;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.Agent;
import aiai.core.web.WebResponse;

import gui.MainWindow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the class which wraps calls to the remote game website.
 *
 */
public final class RemoteCalls
{
	/**
	 * Charset for every URLEncoder.encode call. UTF-8 is one of the charsets every JVM must
	 * support, so the UnsupportedEncodingException these methods declare does not arise from this
	 * value.
	 */
	private static final String CHAR_ENCODING = "UTF-8";
	/** The site's address; the system property remote.baseUrl points the client at another site (e.g. a local stand-in). */
	private static final String BASE_URL = System.getProperty("remote.baseUrl", "https://boardgames.example/wp-content/games/api/");

	/**
	 * Returns the response unchecked, so a failed login arrives as a non-success WebResponse
	 * rather than an exception; only I/O problems throw.
	 */
	public static WebResponse loginAndGetStatus( final String username, final String password ) throws IOException
	{
		// Non-ASCII or reserved characters in the credentials, such as "&" or "=", are
		// percent-encoded so they cannot split the query into extra fields.
		return
			Agent.getHttps
				(
				BASE_URL + "user/login.php",
				"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
				""
				);
	}


	public static WebResponse listGames( final String username, final String password ) throws IOException
	{
		return Agent.getHttps
			(
			BASE_URL + "game/list_games.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			""
			);
	}


    /**
     * Unlike the other calls, the credentials travel inside the JSON body and the second argument
     * is empty, because no account exists yet to authenticate against.
     */
    public static WebResponse newAccount
        (
        final String username,
        final String password,
        final String emailAddress,
        final boolean notificationsOn
        ) throws UnsupportedEncodingException, IOException
    {
		final Map<String, Object> args = new HashMap<>();
		// Stored as a Boolean, so the JSON carries true or false rather than a string.
		args.put( "notify_moves", notificationsOn);
		args.put( "user", username );
		args.put( "pwd", password );
		args.put( "email", emailAddress );

        return Agent.postHttps
            (
            BASE_URL + "user/create_user.php",
            "",
            JSONUtilities.objectToString( args )
            );
    }


    /**
     * Needs only the username, since the caller by definition lacks a working password.
     */
    public static WebResponse resetPassword
        (
        final String username
        ) throws UnsupportedEncodingException, IOException
    {
        return Agent.postHttps
            (
            BASE_URL + "user/reset_pwd_request.php",
            "user=" + URLEncoder.encode( username, CHAR_ENCODING ),
            ""
            );
    }


	/**
	 * The sender authenticates through the query pair while the text itself goes in the JSON body
	 * under "message".
	 */
	public static WebResponse broadcastMessage
		(
		final String username,
		final String password,
		final String message
		) throws UnsupportedEncodingException, IOException
	{
		final Map<String, Object> args = new HashMap<>();
		args.put( "message", message );

		return Agent.postHttps
			(
			BASE_URL + "user/broadcast.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			JSONUtilities.objectToString( args )
			);
	}


	/**
	 * Prints the message and its encoded body to stdout before posting; the response is returned
	 * whether or not it succeeded, so the caller must still check isSuccess.
	 */
	public static WebResponse sendMessage
		(
		final String username,
		final String password,
		final String message,
		final int instanceId
		) throws UnsupportedEncodingException, IOException
	{
		System.out.println( "========= Send message ===========" );

		final Map<String, Object> args = new HashMap<>();
		args.put( "message", message );
		System.out.println( "Sent message [" + message + "] for [" + instanceId + "]" );
		// The int is boxed and written as a JSON number, e.g. 42 gives "instance_id":42.
		args.put( "instance_id", instanceId );
		final String bodyString = JSONUtilities.objectToString( args );
		System.out.println( "Encoded value: " + bodyString );

		System.out.println( "--------- Send message -----------" );

		try
		{
			final WebResponse r = Agent.postHttps
				(
				BASE_URL + "user/broadcast.php",
				"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
				bodyString
				);

			if ( !r.isSuccess() )
			{
				System.out.println( " =================== Error from web! ============= " );
			}

			return r;
		}

		catch ( final Exception e )
		{
			System.out.println( " ======================== Exception from web! ========================= " );
			// Rethrows the same exception after logging. Only the IOException family can reach
			// here, which matches the throws clause.
			throw e;
		}
	}



	/**
	 * Same flow as sendMessage, but the body names a recipient under "username" instead of an
	 * instance id.
	 */
	public static WebResponse sendMessageToPlayer
		(
		final String username,
		final String password,
		final String message,
		final String toUser
		) throws UnsupportedEncodingException, IOException
	{
		System.out.println( "========= Send message to player ===========" );

		final Map<String, Object> args = new HashMap<>();
		args.put( "message", message );
		System.out.println( "Sent message [" + message + "] to [" + toUser + "]" );
		args.put( "username", toUser );
		final String bodyString = JSONUtilities.objectToString( args );
		System.out.println( "Encoded value: " + bodyString );

		System.out.println( "--------- Send message -----------" );

		try
		{
			final WebResponse r = Agent.postHttps
				(
				BASE_URL + "user/broadcast.php",
				"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
				bodyString
				);

			if ( !r.isSuccess() )
			{
				System.out.println( " =================== Error from web! ============= " );
			}

			return r;
		}

		catch ( final Exception e )
		{
			System.out.println( " ======================== Exception from web! ========================= " );
			throw e;
		}
	}


	/**
	 * The note's author is sent twice: in the query pair for authentication and as "username" in
	 * the body.
	 */
	public static WebResponse addNote
		(
		final String username,
		final String password,
		final int instanceId,
		final String message
		) throws UnsupportedEncodingException, IOException
	{
		final Map<String, Object> args = new HashMap<>();
		args.put( "message", message );
		args.put( "username", username );
		args.put( "instance_id", instanceId );

		final String bodyString = JSONUtilities.objectToString( args );

		final WebResponse r = Agent.postHttps
			(
			BASE_URL + "user/broadcast.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			bodyString
			);

		return r;
	}


	/**
	 * The caller supplies the complete JSON body, which is echoed to stdout and posted unchanged.
	 */
	public static WebResponse issueChallenge
		(
		final String username,
		final String password,
		final String bodyString
		) throws UnsupportedEncodingException, IOException
	{
		System.out.println( "========= Issue challenge ===========" );
		System.out.println( bodyString );
		System.out.println( "--------- Issue challenge -----------" );

		return Agent.postHttps
			(
			BASE_URL + "game/create_new_instance.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			bodyString
			);
	}


	public static WebResponse myRating( final String username, final String password ) throws UnsupportedEncodingException, IOException
	{
		return Agent.getHttps
			(
			BASE_URL + "ratings/my_ratings.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			""
			);
	}


	/**
	 * The game file goes in the JSON body under "game_file" as whatever FileUtils.relativeFilename
	 * returns for the given path.
	 */
	public static WebResponse gameRating
		(
		final String username,
		final String password,
		final String filename
		) throws UnsupportedEncodingException, IOException
	{
		final HashMap<String, Object> params = new HashMap<>();
		params.put( "game_file", FileUtils.relativeFilename( filename ) );

		return Agent.getHttps
			(
			BASE_URL + "ratings/game_ratings.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			JSONUtilities.objectToString( params )
			);
	}


	/**
	 * Builds the same request shape as gameRating, against the history endpoint.
	 */
	public static WebResponse gameHistory
		(
		final String username,
		final String password,
		final String filename
		) throws UnsupportedEncodingException, IOException
	{
		final HashMap<String, Object> params = new HashMap<>();
		params.put( "game_file", FileUtils.relativeFilename( filename ) );

		return Agent.getHttps
			(
			BASE_URL + "game/game_history.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			JSONUtilities.objectToString( params )
			);
	}


	public static WebResponse myMessages( final String username, final String password ) throws UnsupportedEncodingException, IOException
	{
		return Agent.postHttps
			(
			BASE_URL + "user/my_unread_messages.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			""
			);
	}


	/**
	 * The instance id is appended as a plain decimal without encoding, which is enough because an
	 * int renders only as digits and an optional minus sign.
	 */
	public static WebResponse instanceMessages
		(
		final String username,
		final String password,
		final int instanceId
		) throws UnsupportedEncodingException, IOException
	{
		final WebResponse r = Agent.postHttps
			(
			BASE_URL + "user/instance_messages.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ) + "&id=" + instanceId,
			""
			);

		// Logs the outcome and the full response body to stdout before returning the response
		// unchanged.
		System.out.println( "#" + instanceId + " instanceMessages " + (r.isSuccess() ? "Success: " : "Fail: ") + r.responseBody );

		return r;
	}


	/**
	 * Both bounds go into the query as plain integers, e.g. from 0 and to 20 give "&from=0&to=20";
	 * the code applies no range check or ordering.
	 */
	public static WebResponse myMessageHistory
		(
		final String username,
		final String password,
		final int from,
		final int to
		) throws UnsupportedEncodingException, IOException
	{
		return Agent.postHttps
			(
			BASE_URL + "user/my_message_history.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ) + "&from=" + from + "&to=" + to,
			""
			);
	}


	/**
	 * The mgl map is nested as a JSON object inside args, beside the state_description string; the
	 * instance goes in the query as "id".
	 */
	public static WebResponse resign
		(
		final String username,
		final String password,
		final int instanceId,
		final Map<String, Object> mgl,
		final String stateDescription
		) throws UnsupportedEncodingException, IOException
	{
		final Map<String, Object> args = new HashMap<>();
		args.put( "mgl", mgl );
		args.put( "state_description", stateDescription );

		return Agent.postHttps
			(
			BASE_URL + "game/resign.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ) + "&id=" + instanceId,
			JSONUtilities.objectToString( args )
			);
	}


	/**
	 * Builds the same request as resign, differing only in the endpoint.
	 */
	public static WebResponse claim
		(
		final String username,
		final String password,
		final int instanceId,
		final Map<String, Object> mgl,
		final String stateDescription
		) throws UnsupportedEncodingException, IOException
	{
		final Map<String, Object> args = new HashMap<>();
		args.put( "mgl", mgl );
		args.put( "state_description", stateDescription );

		return Agent.postHttps
			(
			BASE_URL + "game/claim.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ) + "&id=" + instanceId,
			JSONUtilities.objectToString( args )
			);
	}


	/**
	 * Sends no body; the instance to join is identified only by the "id" query field.
	 */
	public static WebResponse join( final String username, final String password, final int instanceId ) throws UnsupportedEncodingException, IOException
	{
		return Agent.postHttps
			(
			BASE_URL + "game/join.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ) + "&id=" + instanceId,
			""
			);
	}


	public static WebResponse instanceDetail
	    (
	    final String username,
	    final String password,
	    final int instanceId
	    ) throws UnsupportedEncodingException, IOException
	{
		return Agent.getHttps
			(
			BASE_URL + "game/get_instance_detail.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ) + "&id=" + instanceId,
			""
			);
	}


	public static WebResponse listOpen( final String username, final String password ) throws UnsupportedEncodingException, IOException
	{
		return Agent.getHttps
			(
			BASE_URL + "game/all_open_instances.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			""
			);
	}


	public static WebResponse listMyCurrent( final String username, final String password ) throws UnsupportedEncodingException, IOException
	{
		return Agent.getHttps
			(
			BASE_URL + "game/my_active_instances.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			""
			);
	}


	public static WebResponse listMyHistory( final String username, final String password ) throws UnsupportedEncodingException, IOException
	{
		return Agent.getHttps
			(
			BASE_URL + "game/my_instance_history.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			""
			);
	}


	public static WebResponse listActive( final String username, final String password ) throws UnsupportedEncodingException, IOException
	{
		return Agent.getHttps
			(
			BASE_URL + "game/all_active_instances.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			""
			);
	}


	/**
	 * As with issueChallenge, the caller owns the JSON body, which is posted as given.
	 */
	public static WebResponse move
		(
		final String username,
		final String password,
		final int instanceId,
		final String bodyString
		) throws UnsupportedEncodingException, IOException
	{
		return Agent.postHttps
			(
			BASE_URL + "game/make_move.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) + "&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ) + "&id=" + instanceId,
			bodyString
			);
	}


	/**
	 * Unlike the other calls, this one parses the response itself and returns a plain array.
	 */
	public static String[] listActiveUsers
		(
		final String username,
		final String password
		) throws UnsupportedEncodingException, IOException, JSONParserException
	{
		final WebResponse request = Agent.getHttps
			(
			BASE_URL + "user/list_active_users.php",
			"user=" + URLEncoder.encode( username, CHAR_ENCODING ) +
				"&pwd=" + URLEncoder.encode( password, CHAR_ENCODING ),
			""
			);

		// A non-success reply yields an empty array rather than an exception, so callers cannot
		// tell "no users" from a server error. A successful but malformed body throws
		// JSONParserException instead.
		if ( request.isSuccess() )
		{
			final Map<String, Object> json = JSONUtilities.stringToMap( request.responseBody );
			final String[] userList = JSONUtilities.findStringArray( json, "users" );
			return userList;
		}
		else
		{
			return new String[ 0 ];
		}
	}


	/*************************************************************************
	** UI UTILITIES
	**
	** These calls display the results of the other calls in a standardised
	** manner.
	**
	*************************************************************************/

	/**
	 * This displays the exception to the user in a standardised way.
	 *
	 * @param operation The operation that was happening.
	 * @param exception The exception that was generated.
	 */
	public static void showException( final String operation, final Exception exception )
	{
		String message = exception.getMessage();
		// A null exception message becomes "", which drops the ": ..." suffix; otherwise the
		// stored password is masked in case the message echoes the request query.
		message = message == null ? "" : maskPassword( message );
		MainWindow.showWarning( operation + " failed" + (message.isEmpty() ? "" : ": " + message) );
	}


	/**
	 * Masks the stored password where it follows an "=". With no password stored (logged out)
	 * nothing is masked, as masking the empty string would star every "=".
	 */
	private static String maskPassword( final String text )
	{
		final String password = Identity.getPassword();
		// Example: with password "abc", the text "user=bob&pwd=abc" becomes
		// "user=bob&pwd=********". Only the exact text after "=" is matched, so a password whose
		// URL-encoded form differs from its stored form is left as it appears.
		return password.isEmpty() ? text : text.replace( "=" + password, "=********" );
	}


	/**
	 * This displays an operation error to the user in a standardised way.
	 *
	 * @param operation The operation that was happening.
	 * @param response The errored web response.
	 */
	public static void showError( final String operation, final WebResponse response )
	{
		try
		{
			String message = "";
			// If parsing or any later step throws, control falls to the catch, which shows the raw
			// body instead.
			final Map<String, Object> body = JSONUtilities.stringToMap( response.responseBody );
			if ( JSONUtilities.containsKey( body, "message" ) )
			{
				// A "message" field in the JSON is preferred and shown as sent, unmasked.
				message = JSONUtilities.findString( body, "message", "" );
			}

			// With no usable "message" field, the whole body is shown with the password masked, so
			// the user still sees what the server returned.
			if ( message.isEmpty() )
			{
				message = maskPassword( response.responseBody );
			}

			MainWindow.showWarning( operation + " failed" + (message.isEmpty() ? "" : ": " + message) );
		}
		catch ( final Exception e )
		{
			String message = response.responseBody;
			// A null or empty body gives just "<operation> failed" with no colon.
			if ( message == null || message.isEmpty() )
			{
				MainWindow.showWarning( operation + " failed" );
			}
			else
			{
				message = maskPassword( message );
				MainWindow.showWarning( operation + " failed: " + message );
			}
		}
	}


	/**
	 * This displays an operation success to the user in a standardised way.
	 *
	 * @param operation The operation that was happening.
	 * @param response The successful web response.
	 */
	public static void showSuccess( final String operation, final WebResponse response )
	{
		// Any failure here, including an unparseable body, is swallowed, so a success with
		// unexpected content shows nothing at all.
		try
		{
			final StringBuilder messages = new StringBuilder();

			final Map<String, Object> body = JSONUtilities.stringToMap( response.responseBody );
			for ( final Map.Entry<String, Object> entry : body.entrySet() )
			{
				// Entries are joined with newlines in the iteration order of the map that
				// stringToMap returns.
				if ( messages.length() > 0 )
				{
					messages.append( "\n" );
				}

				// Only these three keys produce text; e.g. {"messageCount":2,"gameCount":1} yields
				// lines "You have 2 unread messages" and "It is your move in 1 games". Any other
				// key adds no text of its own.
				switch ( entry.getKey() )
				{
					case "messageCount":
						messages.append( "You have " ).append( entry.getValue() ).append( " unread messages" );
						break;
					case "gameCount":
						messages.append( "It is your move in " ).append( entry.getValue() ).append( " games" );
						break;
					case "message":
						messages.append( entry.getValue() );
						break;
				}
			}

			// The info dialog appears only if some text was gathered; a success with nothing to
			// report stays silent.
			if ( messages.length() > 0 )
			{
				MainWindow.showInfo( operation + " succeeded: " + messages.toString() );
			}
		}
		catch ( final Exception e )
		{
			// Do nothing.
		}
	}


	/**
	 * This displays an operation completion to the user in a standardised way.
	 *
	 * @param description A description of the operation that happened.
	 * @param response The web response.
	 */
	public static void messageOnCompletion( final String description, final WebResponse response )
	{
		// The description is used as the operation name in the message, so the user sees
		// "<description> succeeded: ..." or "<description> failed: ...".
		if ( response.isSuccess() )
		{
			showSuccess( description, response );
		}
		else
		{
			showError( description, response );
		}
	}
}
