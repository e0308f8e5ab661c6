{"home":{"online":"index.html"},"navigator":{"visible":true,"setting":true}}
