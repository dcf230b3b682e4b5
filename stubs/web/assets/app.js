// Stand-in for the ledger front end's script: shows which page the app opened.
document.getElementById('path').textContent = window.location.pathname;
