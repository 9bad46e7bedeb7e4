/*
 * Carries player commands and queries across a binder boundary. A client gets an IPlayerAccess
 * from the service binder via Stub.asInterface, which returns either the service object itself or
 * a Proxy. The Proxy writes each call into a Parcel and sends it with a numeric transaction code.
 * On the service side, Stub.onTransact reads the Parcel in the same order and calls the matching
 * abstract method on the implementation, then sends the result back. Both sides share the
 * DESCRIPTOR token and the TRANSACTION_ code table. Each call is two-way, so the caller waits for
 * the reply, and exceptions raised remotely come back through the reply parcel.
 */
package uk.co.priraro.player;

/*
 * Calls from a client (PlayerFragment, NotificationPlayerService) into PlayerService, which drives MusicPlayer.
 * Written as the Java an AIDL compiler emits for uk/co/priraro/player/IPlayerAccess.aidl.
 */
public interface IPlayerAccess extends android.os.IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements uk.co.priraro.player.IPlayerAccess {
		/**
		 * Every Proxy call writes this token first and every stub case checks it, and
		 * INTERFACE_TRANSACTION returns it, so the string has to be identical on both ends.
		 */
		private static final java.lang.String DESCRIPTOR = "uk.co.priraro.player.IPlayerAccess";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering this object under DESCRIPTOR makes queryLocalInterface return it, which
			// is how asInterface recognises a same-process service and skips the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPlayerAccess interface, generating a proxy if needed.
		 */
		public static uk.co.priraro.player.IPlayerAccess asInterface(android.os.IBinder obj) {
			// A null binder yields null rather than a Proxy wrapping null, so callers must check
			// the result before use.
			if ((obj == null)) {
				return null;
			}
			// This is non-null only when the binder object lives in this process and was attached
			// with this same descriptor.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof uk.co.priraro.player.IPlayerAccess))) {
				return ((uk.co.priraro.player.IPlayerAccess) iin);
			}
			// The binder belongs to another process, so calls must be marshalled. A fresh Proxy is
			// built on every call; none is cached.
			return new uk.co.priraro.player.IPlayerAccess.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			// The stub is its own binder, so handing it to a client or placing it in a parcel
			// exposes this object directly.
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			// Each case mirrors one Proxy method. It reads arguments in the order the Proxy wrote
			// them, calls the implementation, and writes writeNoException before any result,
			// because the Proxy calls readException first and only then reads the result.
			switch (code) {
			// The descriptor query is answered without a token check because it carries no
			// interface token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_play: {
				// enforceInterface throws SecurityException when the leading token is not
				// DESCRIPTOR, so play() is never reached for a parcel meant for another interface.
				// The other cases do the same.
				data.enforceInterface(DESCRIPTOR);
				this.play();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_pause: {
				data.enforceInterface(DESCRIPTOR);
				this.pause();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop: {
				data.enforceInterface(DESCRIPTOR);
				this.stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_end: {
				data.enforceInterface(DESCRIPTOR);
				this.end();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setCallback: {
				data.enforceInterface(DESCRIPTOR);
				// A null binder decodes to a null callback, and a same-process binder decodes to
				// the local object, so setCallback must tolerate null.
				uk.co.priraro.player.IPlayerResponse _arg0 = uk.co.priraro.player.IPlayerResponse.Stub.asInterface(data.readStrongBinder());
				this.setCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setNotificationCallback: {
				data.enforceInterface(DESCRIPTOR);
				// Decoded exactly as in setCallback; only the target method differs.
				uk.co.priraro.player.IPlayerResponse _arg0 = uk.co.priraro.player.IPlayerResponse.Stub.asInterface(data.readStrongBinder());
				this.setNotificationCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isPlaying: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isPlaying();
				reply.writeNoException();
				// Booleans travel as an int, 1 for true and 0 for false; the Proxy treats any
				// non-zero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getSongDuration: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getSongDuration();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_loadNext: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.loadNext();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_loadPrevious: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.loadPrevious();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_scrollTo: {
				data.enforceInterface(DESCRIPTOR);
				// The single int argument follows the token, matching the order in Proxy.scrollTo.
				int _arg0 = data.readInt();
				this.scrollTo(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isPaused: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isPaused();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getCurrentPositionInSong: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getCurrentPositionInSong();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getPlaylistUri: {
				data.enforceInterface(DESCRIPTOR);
				android.net.Uri _result = this.getPlaylistUri();
				reply.writeNoException();
				// A Uri is nullable on the wire. A presence flag comes first, and the Uri data
				// follows only when the flag is 1. For example, a null playlist produces a reply
				// holding the no-exception header and a single 0.
				if ((_result != null)) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, not an
					// argument, when it is flattened.
					_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getSongTitle: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _result = this.getSongTitle();
				reply.writeNoException();
				// writeString accepts null, and readString on the Proxy side then returns null, so
				// title and headline may both be absent.
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getSongHeadline: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _result = this.getSongHeadline();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getSongId: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getSongId();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getPlaylistSize: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getPlaylistSize();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setPlayList: {
				data.enforceInterface(DESCRIPTOR);
				android.net.Uri _arg0;
				// This mirrors the encoding in Proxy.setPlayList. A 0 flag means a null Uri and no
				// further data is read.
				if ((0 != data.readInt())) {
					_arg0 = android.net.Uri.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.setPlayList(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_playSongInPosition: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _result = this.playSongInPosition(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_playArticle: {
				data.enforceInterface(DESCRIPTOR);
				// The argument is read as a long to match writeLong in the Proxy. Reading it with
				// another width would shift every later value in the parcel.
				long _arg0 = data.readLong();
				boolean _result = this.playArticle(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isFirstSong: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isFirstSong();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isLastSong: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isLastSong();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Codes not in the table go to Binder.onTransact, which handles the standard system
			// transactions and returns false for anything else.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Runs in the client process. Each method obtains two pooled parcels, writes the token and
		 * then the arguments, transacts, rethrows any remote exception, reads the result and
		 * recycles both parcels.
		 */
		private static class Proxy implements uk.co.priraro.player.IPlayerAccess {
			/**
			 * The service's binder is set once in the constructor; every call goes through it.
			 */
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				// Returning the remote binder, not the Proxy, means that passing this object on
				// through a parcel sends the service's own binder.
				return mRemote;
			}

			/**
			 * This is not part of IPlayerAccess. It only reports the token this Proxy writes.
			 */
			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void play() throws android.os.RemoteException {
				// Parcels come from a shared pool. Both must be recycled in the finally block even
				// when transact or readException throws, or the pool entries are lost.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a two-way call, so the thread blocks until the service's
					// onTransact returns. If the service process has died, transact throws a
					// RemoteException.
					mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
					// readException rethrows an exception the stub wrote in place of
					// writeNoException, so a failure inside the service surfaces here instead of
					// as a bad result.
					_reply.readException();
				} finally {
					// Once recycled, a parcel must not be read. That is why the result methods
					// copy their value into _result inside the try block.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void pause() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stop() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void end() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_end, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setCallback(uk.co.priraro.player.IPlayerResponse callback) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which the stub decodes back to
					// null, so clearing a callback is possible.
					_data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setNotificationCallback(uk.co.priraro.player.IPlayerResponse callback) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_setNotificationCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isPlaying() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
					_reply.readException();
					// Any non-zero int reads as true, matching the 1/0 written by the stub.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getSongDuration() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSongDuration, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int loadNext() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_loadNext, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int loadPrevious() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_loadPrevious, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void scrollTo(int currentPosition) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The argument must follow the token. The stub calls enforceInterface before
					// readInt, so swapping the two writes would fail the token check.
					_data.writeInt(currentPosition);
					mRemote.transact(Stub.TRANSACTION_scrollTo, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isPaused() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isPaused, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getCurrentPositionInSong() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCurrentPositionInSong, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public android.net.Uri getPlaylistUri() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				android.net.Uri _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPlaylistUri, _data, _reply, 0);
					_reply.readException();
					// The presence flag is read first. When it is 0 no Uri data follows and the
					// result is null.
					if ((0 != _reply.readInt())) {
						_result = android.net.Uri.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public java.lang.String getSongTitle() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSongTitle, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public java.lang.String getSongHeadline() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSongHeadline, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getSongId() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSongId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getPlaylistSize() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPlaylistSize, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setPlayList(android.net.Uri uri) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((uri != null)) {
						_data.writeInt(1);
						// Flags 0 flattens the Uri as an ordinary argument; the matching stub case
						// reads the flag and then the Uri.
						uri.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_setPlayList, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int playSongInPosition(int pos) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The position goes as an int after the token; the reply carries one int
					// result after the exception header.
					_data.writeInt(pos);
					mRemote.transact(Stub.TRANSACTION_playSongInPosition, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean playArticle(long id) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The id is written as a long, taking eight bytes, so the stub must read it
					// with readLong.
					_data.writeLong(id);
					mRemote.transact(Stub.TRANSACTION_playArticle, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isFirstSong() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isFirstSong, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isLastSong() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isLastSong, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * FIRST_CALL_TRANSACTION is 1, so play is code 1 and isLastSong is code 23. The Proxy and
		 * onTransact both look codes up here, and renumbering an entry changes which method every
		 * existing caller reaches.
		 */
		static final int TRANSACTION_play = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_end = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_setNotificationCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_isPlaying = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getSongDuration = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_loadNext = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_loadPrevious = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_scrollTo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_isPaused = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_getCurrentPositionInSong = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_getPlaylistUri = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_getSongTitle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_getSongHeadline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_getSongId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_getPlaylistSize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_setPlayList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_playSongInPosition = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_playArticle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_isFirstSong = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_isLastSong = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
	}

	/**
	 * Every method below blocks its caller while the service handles the call. Calls from another
	 * process may reach the implementation on a binder pool thread, so implementations can run
	 * concurrently with each other.
	 */
	public void play() throws android.os.RemoteException;

	public void pause() throws android.os.RemoteException;

	public void stop() throws android.os.RemoteException;

	public void end() throws android.os.RemoteException;

	/**
	 * The argument may be null, since the Proxy and the stub both pass a null callback through
	 * unchanged.
	 */
	public void setCallback(uk.co.priraro.player.IPlayerResponse callback) throws android.os.RemoteException;

	public void setNotificationCallback(uk.co.priraro.player.IPlayerResponse callback) throws android.os.RemoteException;

	public boolean isPlaying() throws android.os.RemoteException;

	public int getSongDuration() throws android.os.RemoteException;

	public int loadNext() throws android.os.RemoteException;

	public int loadPrevious() throws android.os.RemoteException;

	public void scrollTo(int currentPosition) throws android.os.RemoteException;

	public boolean isPaused() throws android.os.RemoteException;

	public int getCurrentPositionInSong() throws android.os.RemoteException;

	public android.net.Uri getPlaylistUri() throws android.os.RemoteException;

	public java.lang.String getSongTitle() throws android.os.RemoteException;

	public java.lang.String getSongHeadline() throws android.os.RemoteException;

	public int getSongId() throws android.os.RemoteException;

	public int getPlaylistSize() throws android.os.RemoteException;

	/**
	 * The argument may be null. The presence flag carries it across as null.
	 */
	public void setPlayList(android.net.Uri uri) throws android.os.RemoteException;

	public int playSongInPosition(int pos) throws android.os.RemoteException;

	public boolean playArticle(long id) throws android.os.RemoteException;

	public boolean isFirstSong() throws android.os.RemoteException;

	public boolean isLastSong() throws android.os.RemoteException;
}
